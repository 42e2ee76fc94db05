<%@ taglib uri="urn:jslink" prefix="jsl" %>
<jsl:jsLink href="a.jsp"><jsl:setParameter name="x">1+1</jsl:setParameter><jsl:setParameter name="y">'z'</jsl:setParameter></jsl:jsLink>
