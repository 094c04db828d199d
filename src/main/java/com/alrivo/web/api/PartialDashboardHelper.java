/*
 * Loads a template resource and renders it with Jtwig against values taken from a JSON data
 * string. The rendered text is then parsed back into a JSON object for PartialDashboardApi.
 */
package com.alrivo.web.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jtwig.JtwigModel;
import org.jtwig.JtwigTemplate;

class PartialDashboardHelper {
    public PartialDashboardHelper(){}

    /**
     * The \\A delimiter matches only at the start of input, so next() returns the whole resource
     * as one token. The name is resolved relative to PartialDashboardApi's package.
     */
    public String GetTemplateByName(String name){
        return new Scanner(PartialDashboardApi.class.getResourceAsStream(name), "UTF-8").useDelimiter("\\A").next();
    }

    public JSONObject GetJson(String template, String data)throws JSONException{
        JtwigTemplate jtwigTemplate = JtwigTemplate.inlineTemplate(template);
        JtwigModel jtwigModel = GetModelFromJsonString(data);
        String resultString= jtwigTemplate.render(jtwigModel);
        return new JSONObject(resultString);
    }

    /**
     * Converts each element with toString, so numbers and nested objects become their text; a null
     * array yields an empty array.
     */
    private String[] ToArray(JSONArray jsonArray)throws JSONException{
        ArrayList<String> list = new ArrayList<>();

        if(jsonArray != null) {
            int len = jsonArray.length();
            for (int i=0;i<len;i++){
                list.add(jsonArray.get(i).toString());
            }
        }
        return list.toArray(new String[list.size()]);
    }

    private JtwigModel GetModelFromJsonString(String model)throws JSONException{
        JSONObject dataJson = new JSONObject(model);
        Iterator<?> keys = dataJson.keys();
        JtwigModel result = JtwigModel.newModel();

        // Only arrays and strings are passed to the template model
        while(keys.hasNext()){
            String key = (String)keys.next();
            Object value = dataJson.get(key);

            // A key holding a number, boolean or nested object is dropped here, leaving that
            // template variable unset in the model.
            if(value instanceof JSONArray){
                JSONArray jsonArray = (JSONArray) value;
                result.with(key, ToArray(jsonArray));
            }else if(value instanceof String){
                result.with(key, value);
            }
        }
        return result;
    }

}
