<%@ taglib uri="urn:jslink" prefix="jsl" %>
<jsl:setParameter name="x">1</jsl:setParameter>
