/*
 * Holds a shared string map assigned from outside; put stores into it, or only logs and drops the
 * pair while values is still null.
 */
package app.data;

import app.editor.Logger;

import java.util.Map;

public class GlobalData {

    public static Map<String,String> values;

    public static void put(String key,String value){
        if (values==null){
            Logger.log("Data object is not retrieved from extension manager");
            return;
        }
        values.put(key,value);
    }
}
