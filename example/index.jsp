<%@ taglib uri="urn:jslink" prefix="jsl" %>
<html>
<body>
<h1>jslink example</h1>
<input id="q" value="hello world">

<p>Link with a parameter and a nested text:
<jsl:jsLink href="search.jsp" className="nav" style="color:green" title="Search">
   <jsl:setParameter name="q">document.getElementById("q").value</jsl:setParameter>
   <jsl:setText>Search</jsl:setText>
</jsl:jsLink></p>

<p>Link with a unique id and the body as text:
<jsl:jsLink href="index.jsp" unique="true" rel="nofollow">Reload</jsl:jsLink></p>

<p>Link to this page, with the default text: <jsl:jsLink/></p>

<p>Function only, called by the page's own script:
<jsl:jsLink href="search.jsp" function="searchUrl">
   <jsl:setParameter name="q">"jslink"</jsl:setParameter>
</jsl:jsLink>
<button onclick="alert(searchUrl())">Show URL</button></p>
</body>
</html>
