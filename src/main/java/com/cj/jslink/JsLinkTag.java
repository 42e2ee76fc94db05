/*
 * Renders a link whose target URL is built in the browser by a generated JavaScript function
 * rather than written out literally. The body and the nested parameter and text tags run first:
 * doAfterBody captures the body, and the children push parameters and anchor text into this
 * handler. doEndTag then writes a script block that defines the function and, unless a function
 * name was supplied, an anchor that navigates to the function's result. A request-scoped counter
 * keeps generated function names distinct across several links on one page, and all per-use state
 * is cleared after output.
 */
package com.cj.jslink;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public
class JsLinkTag extends BodyTagSupport
{
   /* ---------------------------------------------------------------------- *
    | Constants                                                              |
    * ---------------------------------------------------------------------- */
   private static final String JS_LINK_TAG ="jslnktgcj2005";
   /**
    * Number of random digits that getUniqueId appends, and the top of each digit's range 1..9.
    */
   private static final int HOW_LONG       =9;

   /* ---------------------------------------------------------------------- *
    | Statics                                                                |
    * ---------------------------------------------------------------------- */
   private static Random rand              =new Random();
   /**
    * Static, so it serializes getUniqueId across every tag instance sharing the one Random.
    */
   private static Object SessionIdLock     =new Object();

   /* ---------------------------------------------------------------------- *
    | Fields                                                                 |
    * ---------------------------------------------------------------------- */
   // Attributes
   private String href        =null;
   private String title       =null;
   private String className   =null;
   private String style       =null;
   /**
    * When true, doEndTag appends a uniqueid parameter so each rendered link carries a fresh value.
    */
   private boolean unique     =false;
   private String text        =null;
   /**
    * When set, used as the JavaScript function name, and no anchor is written, leaving the page to
    * call the function itself.
    */
   private String function    =null;
   private String rel         =null;

   // Content of JsLink tag
   private String sBody       =null;

   // Link parameters
   private ArrayList params   =null;

   /* ---------------------------------------------------------------------- *
    | Setters and getters                                                    |
    * ---------------------------------------------------------------------- */
   public void setRel(String s)
   {
      this.rel=s;
   }

   public String getRel()
   {
      return this.rel;
   }

   public void setHref(String s)
   {
      this.href=s;
   }

   public String getHref()
   {
      return this.href;
   }

   public void setTitle(String s)
   {
      this.title=s;
   }

   public String getTitle()
   {
      return this.title;
   }

   public void setClassName(String s)
   {
      this.className=s;
   }

   public String getClassName()
   {
      return this.className;
   }

   public void setStyle(String s)
   {
      this.style=s;
   }

   public String getStyle()
   {
      return this.style;
   }

   public
   void setText(String s)
   {
      this.text=s;
   }

   public String getText()
   {
      return this.text;
   }


   public
   void setFunction(String s)
   {
      this.function=s;
   }


   public String getFunction()
   {
      return this.function;
   }


   public
   void setUnique(boolean b)
   {
      this.unique=b;
   }


   public boolean getUnique()
   {
      return this.unique;
   }


   public
   void addParameter(String name, String value)
   {
      // Created lazily, so params stays null when nothing was added, and doEndTag then emits no
      // '?' at all.
      if(this.params==null)
      {
         this.params=new ArrayList();
      }
      // Parameters keep insertion order, which is the order of the pairs in the generated query
      // string.
      this.params.add(new ParameterBean(name, value));
   }


   public
   int doAfterBody()
   throws JspException
   {
      // Final contents of the current body
      BodyContent bc=this.getBodyContent();

      // There is no body
      if(bc==null)
      {
         // No buffered body counts as empty text.
         this.sBody="";
      }
      else
      {
         this.sBody=bc.getString();
         // Clearing the buffer keeps the captured body from also reaching the page directly; it is
         // used only as anchor text.
         bc.clearBody();
      }
      this.sBody=this.sBody.trim();
      // SKIP_BODY evaluates the body once.
      return SKIP_BODY;
   }


   public
   int doEndTag()
   throws JspException
   {
      StringBuffer sb=new StringBuffer("");
      // Resolved before any output, so a generated name advances the shared request counter
      // exactly once per link.
      String fname   =this.getFunctionName();

      // set href if not set up
      if(this.href==null)
      {
         // Without an href, the link points back to the current request URI.
         this.href=((HttpServletRequest)this.pageContext.getRequest()).getRequestURI();

         int qm=this.href.indexOf("?");
         // qm>0 drops everything from the first "?" onward, e.g. "/app/list.jsp?x=1" becomes
         // "/app/list.jsp"; a "?" in position zero is left as is.
         if(qm>0)
         {
            this.href=this.href.substring(0, qm);
         }
      }

      // test if anchor text is set up
      if(this.text==null)
      {
         // sBody is null when doAfterBody never ran, e.g. for a tag with no body.
         if(this.sBody==null)
         {
            this.sBody="";
         }
         else
         {
            this.sBody=this.trim(this.sBody);
         }
         if(this.sBody.length()==0)
         {
            // Falls back to the href as the visible text, HTML-escaped because it may carry
            // characters such as & or <.
            this.text=this.escapeHtml(this.href);
         }
         else
         {
            // Body text is used verbatim as markup.
            this.text=this.sBody;
         }
      }

      if(this.unique)
      {
         // Added after the nested tags' parameters, so uniqueid is always the last pair in the
         // query string.
         this.addParameter("uniqueid", this.getUniqueId());
      }

      sb.append("\n<script language=\"JavaScript\" type=\"text/javascript\">\n");

      sb.append("function ");
      sb.append(fname);
      sb.append("(){");
      // The function builds its result in ans, starting from href escaped for a single-quoted
      // string literal.
      sb.append("ans='");
      sb.append(this.escapeJs(this.href));
      sb.append("';");
      if(this.params!=null)
      {
         // For href "/p" and one parameter a with value x, the function body reads
         // ans='/p';ans+='?';ans+='a=';ans+=escape(eval('x'));return ans;
         sb.append("ans+='?';");

         boolean firstPar=true;
         Iterator it=this.params.iterator();
         while(it.hasNext())
         {
            ParameterBean param=(ParameterBean)it.next();

            // The '&' separator goes before every pair except the first.
            if(firstPar)
            {
               firstPar=false;
            }
            else
            {
               sb.append("ans+='&';");
            }

            sb.append("ans+='");
            sb.append(param.getName());
            sb.append("=';");

            // The value is embedded as a string, evaluated as a JavaScript expression when the
            // function runs, and the result is passed through escape before it is appended.
            sb.append("ans+=escape(eval('");
            sb.append(this.escapeJs(param.getValue()));
            sb.append("'));");
         }
      }
      sb.append("return ans;");
      sb.append("}\n");
      sb.append("</script>\n");

      // With an explicit function name, only the script is emitted.
      if(this.function==null)
      {

         sb.append("<a");

         // Add class if available
         if(this.className!=null)
         {
            sb.append(" class=\"");
            sb.append(this.className);
            sb.append("\"");
         }

         // Add style if available
         if(this.style!=null)
         {
            sb.append(" style=\"");
            sb.append(this.style);
            sb.append("\"");
         }

         // Add rel if available
         if(this.rel!=null)
         {
            sb.append(" rel=\"");
            sb.append(this.rel);
            sb.append("\"");
         }

         // Clicking navigates by assigning the function's return value to window.location.href.
         sb.append(" href=\"javascript:");
         sb.append("window.location.href=");
         sb.append(fname);
         sb.append("()\"");

         // Add title if available
         if(this.title!=null)
         {
            sb.append(" title=\"");
            sb.append(this.title);
            sb.append("\"");
         }
         sb.append(">");
         sb.append(this.text);
         sb.append("</a>");
      }

      try
      {
         this.pageContext.getOut().write(sb.toString());
      }
      catch(Exception e)
      {
         // Any write failure is reported as a JspException.
         throw new JspException("JsLinkTag: could not write data");
      }

      // Reset before returning because the container may reuse this handler for a later tag, which
      // would otherwise inherit href, text and params from this one.
      this.dropData();

      return EVAL_PAGE;
   }


   public
   void release()
   {
      // Clears the same per-use state when the container releases the handler.
      this.dropData();
   }


   private
   void dropData()
   {
      this.href     =null;
      this.title    =null;
      this.className=null;
      this.style    =null;
      this.unique   =false;
      this.text     =null;
      this.function =null;
      this.rel      =null;

      this.sBody    =null;
      this.params   =null;
   }


   private
   String getFunctionName()
   {
      // An explicit function name bypasses the counter entirely.
      if(this.function!=null)
      {
         return this.function;
      }
      else
      {
         int i=0;

         // The counter lives in request scope, so every JsLinkTag in one request shares it; the
         // first generated name ends in 1, the second in 2, and so on.
         Integer a=(Integer)this.pageContext.getAttribute
                                    (
                                       this.JS_LINK_TAG,
                                       PageContext.REQUEST_SCOPE
                                    );

         if(a!=null)
         {
            i=a.intValue();
         }

         i++;

         this.pageContext.setAttribute
                             (
                                this.JS_LINK_TAG,
                                new Integer(i),
                                PageContext.REQUEST_SCOPE
                             );

         return JS_LINK_TAG+i;
      }
   }


   private
   String getUniqueId()
   {
      synchronized(SessionIdLock)
      {
         // The id is the current time in milliseconds followed by HOW_LONG random digits.
         String ans=String.valueOf(System.currentTimeMillis());
         for(int i=1; i<=HOW_LONG; i++)
         {
            // nextDouble lies in [0,1), so 1+9*nextDouble lies in [1,10) and truncates to a digit
            // from 1 to 9; e.g. 0.5 gives 5.5 and appends 5.
            ans+=(int)(1+HOW_LONG*rand.nextDouble());
         }
         return ans;
      }
   }

   private
   String escapeJs(String s)
   {
      // Escapes a string for use inside a single-quoted JavaScript literal within a script
      // element.
      StringBuffer ans=new StringBuffer(s.length()+16);
      for(int i=0; i<s.length(); i++)
      {
         char c=s.charAt(i);
         switch(c)
         {
            case '\\': ans.append("\\\\"); break;
            case '\'': ans.append("\\'"); break;
            case '"':  ans.append("\\\""); break;
            case '\n': ans.append("\\n"); break;
            case '\r': ans.append("\\r"); break;
            // Encoding <, > and & keeps a sequence like </script> in the data from ending the
            // script block early.
            case '<':  ans.append("\\u003C"); break;
            case '>':  ans.append("\\u003E"); break;
            case '&':  ans.append("\\u0026"); break;
            // U+2028 and U+2029 act as line terminators in JavaScript source and would break the
            // literal.
            case '\u2028': ans.append("\\u2028"); break;
            case '\u2029': ans.append("\\u2029"); break;
            default:   ans.append(c);
         }
      }
      return ans.toString();
   }

   private
   String escapeHtml(String s)
   {
      // Used only for the fallback anchor text; both quote kinds are encoded, so the result also
      // fits inside attribute values.
      StringBuffer ans=new StringBuffer(s.length()+16);
      for(int i=0; i<s.length(); i++)
      {
         char c=s.charAt(i);
         switch(c)
         {
            case '&':  ans.append("&amp;"); break;
            case '<':  ans.append("&lt;"); break;
            case '>':  ans.append("&gt;"); break;
            case '"':  ans.append("&quot;"); break;
            case '\'': ans.append("&#39;"); break;
            default:   ans.append(c);
         }
      }
      return ans.toString();
   }

   private
   String trim(String s)
   {
      // Unlike String.trim, this strips only space, CR and LF from both ends; e.g. "\n a \t"
      // becomes "a \t" because the tab stops the trailing scan.
      String ans=s;
      while(ans.length()>0)
      {
         char c=ans.charAt(0);
         if(c=='\r' || c=='\n' || c==' ')
         {
            ans=ans.substring(1);
         }
         else
         {
            break;
         }
      }
      while(ans.length()>0)
      {
         char c=ans.charAt(ans.length()-1);
         if(c=='\r' || c=='\n' || c==' ')
         {
            ans=ans.substring(0, ans.length()-1);
         }
         else
         {
            break;
         }
      }
      return ans;
   }
}
