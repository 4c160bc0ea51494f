package com.lorrono.aesadsnetwork.services;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReportService {

    /**
     * Reads a date written as "MM/dd/yyyy HH:mm:ss"; null when it can't.
     */
    public static Date parseDate(String date) {
        try {
            // Parsing is lenient in the default time zone, so month 13 rolls into January of the
            // next year.
            return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
