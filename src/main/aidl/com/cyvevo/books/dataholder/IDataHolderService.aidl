package com.cyvevo.books.dataholder;

interface IDataHolderService {
    void putString(String key, String data);
    String getString(String key);
    void removeString(String key);
    void sendGoogleAnaliticsEvVal(String actionType, String actionText, String actionValue, long count);
    void sendGoogleAnaliticsEvent(String actionType, String actionText, String actionValue);
    void sendGoogleAnaliticsTiming(String timingCateg, String timeName, String timeStamp, long time);
}
