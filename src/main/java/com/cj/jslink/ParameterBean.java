/*
 * Immutable name/value pair: the constructor fixes both strings and the getters only read them
 * back. Nothing checks for null, so a null name or value passed in is returned unchanged.
 */
package com.cj.jslink;

public
class ParameterBean
{
   /* ---------------------------------------------------------------------- *
    | Fields                                                                 |
    * ---------------------------------------------------------------------- */
   private String name =null;
   private String value=null;

   /**
    * Both fields are set only here, so one instance always holds the pair it was built with.
    */
   public
   ParameterBean(String name, String value)
   {
      this.name =name;
      this.value=value;
   }

   /* ---------------------------------------------------------------------- *
    | Getters                                                                |
    * ---------------------------------------------------------------------- */
   public
   String getName()
   {
      return this.name;
   }

   public
   String getValue()
   {
      return this.value;
   }
}
