<%@ taglib uri="urn:jslink" prefix="jsl" %>
<jsl:jsLink href="a.jsp">Body<jsl:setText> Set </jsl:setText></jsl:jsLink>
