<%@ taglib uri="urn:jslink" prefix="jsl" %>
<jsl:jsLink/>
<jsl:jsLink href="a'b<c>&d"/>
