/*
 * Captures its trimmed body and, at its end tag, sets it as the anchor text of the nearest
 * enclosing JsLinkTag. JsLinkTag falls back to its own body or href only when text is null, so
 * this value takes precedence over both.
 */
package com.cj.jslink;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public
class SetTextTag extends BodyTagSupport
{
   /* ---------------------------------------------------------------------- *
    | Fields                                                                 |
    * ---------------------------------------------------------------------- */
   private String sBody=null;

   public
   int doAfterBody()
   throws JspException
   {
      // Grab the current body
      BodyContent bc=this.getBodyContent();

      // There is no body
      if(bc==null)
      {
         this.sBody="";
      }
      else
      {
         this.sBody=bc.getString();
         // Cleared so the text does not also land in the parent's body.
         bc.clearBody();
      }
      this.sBody=this.sBody.trim();
      return SKIP_BODY;
   }

   public
   int doEndTag()
   throws JspException
   {
      JsLinkTag parent=(JsLinkTag)this.findAncestorWithClass
                                                 (
                                                    this,
                                                    JsLinkTag.class
                                                 );
      if(parent==null)
      {
         // Fails when the tag is not nested inside a link.
         throw new JspException("Could not find ancestor JsLink");
      }

      // Overwrites any text attribute set on the link; with several such tags, the last one wins.
      parent.setText(this.sBody);

      this.dropData();
      return EVAL_PAGE;
   }

   public
   void release()
   {
      this.dropData();
   }

   private
   void dropData()
   {
      this.sBody=null;
   }
}
