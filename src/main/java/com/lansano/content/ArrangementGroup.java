/*
 * Holds one group read from the arrangement XML; its name is the key in the groups map.
 */
package com.lansano.content;

public class ArrangementGroup{

    private String name;
    private int position;
    private String title;

    public ArrangementGroup(String name, String position, String title){
        this.name = name;
        
        // A missing or non-numeric position falls back to 100.
        try{
			this.position = Integer.parseInt(position);
		} catch (Exception e){
			this.position = 100;
		}
        
        this.title = title;
    }

    public String getName(){
        return name;
    }
}
