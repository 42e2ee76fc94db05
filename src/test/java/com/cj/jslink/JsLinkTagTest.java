/*
 * Integration tests that start an embedded Tomcat on the test webapp and fetch its JSP pages over
 * HTTP. They then check the generated script and anchor markup in the responses. The container is
 * started once before all tests and torn down after them. Every test goes through the helper that
 * builds a URL from the connector's actual port, so the tests only work while the server started
 * in the setup method is running.
 */
package com.cj.jslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public
class JsLinkTagTest
{
   /* ---------------------------------------------------------------------- *
    | Statics                                                                |
    * ---------------------------------------------------------------------- */
   private static Tomcat tomcat=null;

   /* ---------------------------------------------------------------------- *
    | Container                                                              |
    * ---------------------------------------------------------------------- */
   @BeforeClass
   public static
   void start()
   throws Exception
   {
      tomcat=new Tomcat();
      tomcat.setBaseDir("target/tomcat");
      // Port 0 asks for a free ephemeral port, which is why the helper reads the real port from
      // the connector instead of a constant.
      tomcat.setPort(0);
      // The empty context path maps the webapp to the root, so pages are addressed as "/page.jsp"
      // and request URIs show up as "/defaults.jsp".
      Context ctx=tomcat.addWebapp("", new File("src/test/webapp").getAbsolutePath());
      ((StandardJarScanner)ctx.getJarScanner()).setScanAllDirectories(true);
      // Asking for the connector before start makes sure one exists to bind the port.
      tomcat.getConnector();
      tomcat.start();
   }

   @AfterClass
   public static
   void stop()
   throws Exception
   {
      tomcat.stop();
      tomcat.destroy();
   }

   private static
   String get(String page, int status)
   throws Exception
   {
      // The status is asserted before the body is read, so a wrong code fails the test rather than
      // an I/O call.
      URL url=new URL("http://localhost:"+tomcat.getConnector().getLocalPort()+"/"+page);
      HttpURLConnection con=(HttpURLConnection)url.openConnection();
      assertEquals(status, con.getResponseCode());
      // HttpURLConnection throws on getInputStream for error statuses, so 500 responses are read
      // through the error stream.
      InputStream in=status==200 ? con.getInputStream() : con.getErrorStream();
      return new String(in.readAllBytes(), "UTF-8");
   }

   /* ---------------------------------------------------------------------- *
    | Tags                                                                   |
    * ---------------------------------------------------------------------- */
   @Test
   public
   void linkWritesFunctionAndAnchor()
   throws Exception
   {
      String html=get("link.jsp", 200);
      // The same page yields a function numbered 1 and a second one numbered 2, so each link on a
      // page gets its own function name.
      assertTrue(html, html.contains("function jslnktgcj20051(){ans='a.jsp';return ans;}\n</script>\n"
         +"<a class=\"c\" style=\"s\" rel=\"r\" href=\"javascript:window.location.href=jslnktgcj20051()\" title=\"t\">Body</a>"));
      assertTrue(html, html.contains("<a href=\"javascript:window.location.href=jslnktgcj20052()\">B</a>"));
      // the counter starts again with each request
      assertTrue(get("link.jsp", 200).contains("function jslnktgcj20051()"));
   }

   @Test
   public
   void functionWritesOnlyTheScript()
   throws Exception
   {
      String html=get("function.jsp", 200);
      assertTrue(html, html.contains("function myUrl(){ans='a.jsp';return ans;}"));
      assertFalse(html, html.contains("<a"));
   }

   @Test
   public
   void uniqueAddsAnId()
   throws Exception
   {
      String html=get("unique.jsp", 200);
      // The id is matched only as digits, because its value changes from request to request.
      assertTrue(html, html.matches("(?s).*ans\\+='\\?';ans\\+='uniqueid=';ans\\+=escape\\(eval\\('\\d+'\\)\\);return ans;.*"));
   }

   @Test
   public
   void setParameterAddsParameters()
   throws Exception
   {
      String html=get("parameter.jsp", 200);
      // Each parameter value is passed through eval and escape, and the parameters are joined with
      // '?' first and '&' after that.
      assertTrue(html, html.contains("ans='a.jsp';ans+='?';ans+='x=';ans+=escape(eval('1+1'));"
         +"ans+='&';ans+='y=';ans+=escape(eval('\\'z\\''));return ans;"));
   }

   @Test
   public
   void setTextSetsTheText()
   throws Exception
   {
      assertTrue(get("text.jsp", 200).contains(">Set</a>"));
   }

   /* ---------------------------------------------------------------------- *
    | Defaults and errors                                                    |
    * ---------------------------------------------------------------------- */
   @Test
   public
   void hrefAndTextDefaultAndAreEscaped()
   throws Exception
   {
      String html=get("defaults.jsp", 200);
      // With no href given, the request URI becomes both the link target and the text.
      assertTrue(html, html.contains("ans='/defaults.jsp';"));
      assertTrue(html, html.contains(">/defaults.jsp</a>"));
      assertTrue(html, html.contains("ans='a\\'b\\u003Cc\\u003E\\u0026d';"));
      assertTrue(html, html.contains(">a&#39;b&lt;c&gt;&amp;d</a>"));
   }

   @Test
   public
   void nestedTagsFailOutsideJsLink()
   throws Exception
   {
      // The nested tags fail the request with a 500 when they are not inside a JsLink tag.
      assertTrue(get("orphanParameter.jsp", 500).contains("Could not find ancestor JsLink"));
      assertTrue(get("orphanText.jsp", 500).contains("Could not find ancestor JsLink"));
   }
}
