/*
 * Fills a share text template with one program's details. Each call replaces the program name,
 * channel name, start time and start date placeholders with the values given to the constructor.
 */
package com.bravara.dvblink_android;

import android.content.Context;

import com.bravara.dvblink_common.Utils;

public class ShareInfoFormatter
{
    Context context_;
    String name_;
    String subname_;
    long start_time_;
    String channel_name_;

    public ShareInfoFormatter(Context context, String name, String subname, long start_time, String channel_name) {
        context_ = context;
        name_ = name;
        subname_ = subname;
        start_time_ = start_time;
        channel_name_ = channel_name;
    }

    public String FormatShareString(String share_string) {
        String title = name_;
        // A null name becomes empty; a subname is added in parentheses, so "News" and "Late" give
        // "News (Late)", and a null name with "Late" gives " (Late)".
        if (title == null) title = "";
        if (subname_ != null) {
            title += " (";
            title += subname_;
            title += ")";
        }
        // Each placeholder is replaced everywhere it appears; channel_name_ must not be null,
        // because String.replace throws NullPointerException for a null replacement.
        return share_string
                .replace("%program.name%", title)
                .replace("%channel.name%", channel_name_)
                .replace("%program.time%", Utils.UtcToShortTimeString(context_, start_time_))
                .replace("%program.date%", Utils.UtcToShortDateString(context_, start_time_));
    }
}
