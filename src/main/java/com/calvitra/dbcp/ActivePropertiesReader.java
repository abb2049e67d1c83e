package com.calvitra.dbcp;

import com.calvitra.utils.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Singleton that holds the keys read from active.properties in the application home directory.
 */
public class ActivePropertiesReader {

    private static final  ActivePropertiesReader activePropertiesReader = new ActivePropertiesReader();
    private static Properties properties = null;
    
    static{
        // The file is read once, when the class is first used. If it is missing or unreadable,
        // properties stays an empty Properties, so every lookup yields null or the default.
        loadFile();
    }
    private ActivePropertiesReader(){
    }
    
    public static ActivePropertiesReader getInstance(){
        return activePropertiesReader;
    }

    /**
     * Each call replaces properties with a fresh Properties. Read errors are only printed, which can
     * leave it empty or partly loaded.
     */
    public static void loadFile() {
        properties = new Properties();
        InputStream in = null;
        try
        {
            in = new FileInputStream(Utility.getAppHome() + File.separator + "active.properties");
            properties.load(in);
            
        } catch ( FileNotFoundException e )
        {
            e.printStackTrace();
        } catch ( IOException e )
        {
            e.printStackTrace();
        } finally
        {
            if (in != null) {
                try {
                    in.close();
                } catch ( IOException e ){
                    e.printStackTrace();
                }
            }
        }
    }
    
    public String getProperty(String Prop){
        String value = null;
        try {
            if(properties.containsKey(Prop)) {
                value = properties.getProperty(Prop.trim());
            } else{
                System.out.println("ActivePropertiesReader.getProperty(), prop missing : " + Prop);
                value = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            value = null;
        }
        return value;
    }
    
    /**
     * Returns defaultValue when the key is absent. A null Prop fails on trim() and yields null,
     * not the default.
     */
    public String getProperty(String Prop, String defaultValue){
        String value = null;
        try {
            value = properties.getProperty(Prop.trim(),defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            value = null;
        }
        return value;
    }



}
