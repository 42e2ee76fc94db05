<%@ taglib uri="urn:jslink" prefix="jsl" %>
<jsl:jsLink href="a.jsp" className="c" style="s" rel="r" title="t"> Body </jsl:jsLink>
<jsl:jsLink href="b.jsp" text="B"/>
