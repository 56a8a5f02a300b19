package com.lanvenor.analytics;

import android.content.Context;

/**
 *  ContextHolder hold the context as a global reference
 *  
 *  
 */
public final class ContextHolder {
    /**
     * Lazily created and shared by the whole process. getContext stays null until setContext is
     * called, and FNATPPolicy uses it without checking.
     */
    private static ContextHolder instance;
    private Context context;

    ContextHolder(){}

    /**
     *  Used for singleton instance 
     *  
     *  @return The ContextHolder instance.
     */
    public static synchronized ContextHolder getInstance (){
        if(instance == null){
            instance = new ContextHolder();
        }
        return instance;
    }

    /**
     *  Used for setting context.
     *  
     *  @param context - Application context object.
     */
    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     *  Used for getting context.
     *  
     *  @return context - Application context object. or null.
     */
    public final Context getContext() {
        return context;
    }
}
