<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="el" uri="http://elrolix.COM/tags" %>
<html><body>
<el:tag name="greeting">Hello, %{who}!</el:tag>
<p><el:ref name="greeting"><el:param name="who" value="${param.who}"/></el:ref></p>
</body></html>
