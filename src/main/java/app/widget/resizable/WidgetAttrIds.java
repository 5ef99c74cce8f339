/*
 * Holds two constant int arrays of widget layout attribute ids in a fixed order, so each position
 * stands for one attribute.
 */
package app.widget.resizable;

import ru.norrirel.compasswidget.R;

public final class WidgetAttrIds {
   /**
    * Entries run in alphabetical order of attribute name, and index i matches the i-th attribute
    * listed.
    */
   public static final int[] appWidgetLayoutParams = new int[]{
               R.attr.backImage, 
               R.attr.infoOrientation, 
               R.attr.infoPosition, 
               R.attr.layoutSelect, 
               R.attr.saveSize, 
               R.attr.setValueScale, 
               R.attr.stretchBackground, 
               R.attr.strokeColorBack, 
               R.attr.strokeColorFont, 
               R.attr.topGravity, 
               R.attr.widgetID
   };
   /**
    * Its two entries are literal integers rather than R.attr references.
    */
   public static final int[] appWidgetTransparentLayoutParams = new int[]{
               2130968767, 
               2130969001
   };
}
