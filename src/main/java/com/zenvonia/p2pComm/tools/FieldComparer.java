/*
 * Compares and copies objects field by field through reflection, pairing the two classes' declared
 * fields by array index, so both objects are expected to be of the same class. Only fields
 * declared directly on each runtime class are visited, not inherited ones.
 */
package com.zenvonia.p2pComm.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FieldComparer {
	
	/**
	 * 比较两个对象的字段值是否相同
	 */  
	public boolean fieldsEqual(Object o1,Object o2)  
	{  
		
		// Two nulls count as equal and exactly one null as different. After that, true means no
		// compared field differed.
		boolean bequal = false;
		if (o1 == null && o2 == null)
		{
			return true;
		}
		if (o1 == null || o2 == null)
		{
			return bequal;
		}
       Class class1 = o1.getClass();  
       Class class2 = o2.getClass();
       Field[] fields1 = class1.getDeclaredFields();
       Field[] fields2 = class2.getDeclaredFields();
       

       // Field n of one class is matched with field n of the other, so fields2 must be at least as
       // long as fields1.
       for (int n = 0; n < fields1.length; n++) 
       {
           fields1[n].setAccessible(true);
           fields2[n].setAccessible(true);
               try {
                   Object object1 = fields1[n].get(o1);
                   Object object2 = fields2[n].get(o2);
                   // int gives "int", Integer gives "class java.lang.Integer" and String gives
                   // "class java.lang.String", so the suffix tests pick out these types; fields of
                   // other types are not compared.
                   String type = fields1[n].getType().toString();
                   if (fields1[n].getName() != "TimeV" && fields1[n].getName() != "Tag" && 
                		   fields1[n].getName() != "IR_DetCurr" && fields1[n].getName() != "IRLED_Opened"
                		   && fields1[n].getName() != "IRCUT_Opened" && fields1[n].getName() != "IR_DetHigh"
                		   && fields1[n].getName() != "SDCardFree" && fields1[n].getName() != "nRecStatus" 
                		   && fields1[n].getName() != "AlarmPTZCall" && fields1[n].getName() != "AlarmSupport")
                   {
	                   if ((type.endsWith("int")) || (type.endsWith("Integer"))) 
	                   {
	                       // A null value equals only null.
	                       if (object1 == null ? object2 != null : !object1.equals(object2)) 
	                       {
	                           return bequal;
	                       }
	                   } 
	                   else if (type.endsWith("String"))
	                   {
	                       // Strings are compared by their toString() content, and null matches
	                       // only null.
	                       if (object1 == null ? object2 != null : object2 == null || !object2.toString().equals(object1.toString())) 
	                       {
	                           return bequal;
	                       }
	                   }
                   }
               } 
		               catch (Exception e) 
		               {
		               // A field that cannot be read is reported and skipped rather than counted
		               // as a difference.
		               e.printStackTrace();
		           }
       }
	    return true;  
	}
	
	/**
	 * 按字段声明顺序将 from 的字段值复制到 to
	 */
	public boolean copyFields(Object from, Object to)
	{
		// Returns false when either object is null or when any field fails to copy; fields before
		// the failing one stay copied.
		boolean bSuccess = false;
		if (from == null || to == null)		
		{
			return bSuccess;
		}
       Class class1 = from.getClass();  
       Class class2 = to.getClass();
       Field[] fields1 = class1.getDeclaredFields();
       Field[] fields2 = class2.getDeclaredFields();
       
       for (int n = 0; n < fields1.length; n++) 
       {
           fields1[n].setAccessible(true);
           fields2[n].setAccessible(true);
           Object object1;
			try 
			{
				object1 = fields1[n].get(from);
                // Static fields of the target are left unchanged, but the source value is still
                // read.
                if (!Modifier.isStatic(fields2[n].getModifiers())) fields2[n].set(to, object1);    
			} 
            catch (Exception e) 
            {
            	e.printStackTrace();
               return bSuccess;
            }
       }
	    return true;  
	
	}
}
