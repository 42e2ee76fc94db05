<%@ taglib uri="urn:jslink" prefix="jsl" %>
<jsl:jsLink href="a.jsp" unique="true"/>
