/*
 * Holds one product read from the arrangement XML and turns its string attributes into typed
 * fields: a main-product flag, a numeric position and an Android color int built from an "r,g,b"
 * string.
 */
package com.lansano.content;

import android.graphics.Color;

public class ArrangementProduct{

    private String advName;
    private String group;
    private boolean mainProduct;
    private String name;
    private int position;
    private String title;
    private String titleInsideGroup;
    private String titleOutsideGroup;
    private int color;
    private String logoUrl;
    private String tipo;

    public ArrangementProduct(String advName, String group, String mainProduct, String name, String position, String title, String titleInsideGroup, String titleOutsideGroup, 
    						  String logoUrl, String color, String tipo){
    	
        this.advName = advName;
        this.group = group;
        
        // Only the text "1" marks a main product; null or any other value gives false.
        if(mainProduct != null && mainProduct.compareToIgnoreCase("1") == 0){
            this.mainProduct = true;
        } else{
            this.mainProduct = false;
        }
        
        this.name = name;
        
        // A null or non-numeric position defaults to 100, as in ArrangementGroup.
        try{
			this.position = Integer.parseInt(position);
		} catch (Exception e){
			this.position = 100;
		}
        
        this.title = title;
        this.titleInsideGroup = titleInsideGroup;
        this.titleOutsideGroup = titleOutsideGroup;
        this.tipo = tipo;
        this.logoUrl = logoUrl;
        
        try {
			String[] rgb = color.split(",");
			if (rgb != null){

				int r = 255;
				int g = 255;
				int b = 255;
				
				// Components missing from the list keep 255, so "10,20" gives rgb(10,20,255);
				// entries after the third are ignored.
				for (int i = 0; i < rgb.length; i++){
					if (i == 0)
						r = Integer.valueOf(rgb[i]);
					else if (i == 1)
						g = Integer.valueOf(rgb[i]);
					else if (i == 2)
						b = Integer.valueOf(rgb[i]);
				}
				
				this.color = Color.rgb(r,g,b);
			}
			else
				this.color = 0xFFFFFF;
		} catch (Throwable e) {
			// A null color string, or a component that is not a plain integer (such as " 20" with
			// a space), ends here with 0xFFFFFF.
			this.color = 0xFFFFFF;
		}
        
    }

    public String getName(){
        return name;
    }
}
