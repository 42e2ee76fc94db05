<%@ taglib uri="urn:jslink" prefix="jsl" %>
<jsl:setText>T</jsl:setText>
