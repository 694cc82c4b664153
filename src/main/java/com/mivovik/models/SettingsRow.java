package com.mivovik.models;

import android.content.Context;

public class SettingsRow{
    public int icon;
    public String title;

    public SettingsRow(){
    }

    public SettingsRow(Context context, String iconName, String title){
        // "none" in any case gives -1. Otherwise the drawable is looked up in the "com.mivovik"
        // package, and 0 means it was not found.
        this.icon = iconName.equalsIgnoreCase("none") ? -1 : context.getResources().getIdentifier(iconName, "drawable", "com.mivovik");
        this.title = title;
    }

    public SettingsRow(int icon, String title){
        this.icon = icon;
        this.title = title;
    }
}
