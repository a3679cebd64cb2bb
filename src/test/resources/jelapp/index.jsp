<%@ taglib prefix="el" uri="http://elrolix.COM/tags" %>
<el:tag name="greet" once="true">Hello %{who}!</el:tag>
<el:tag name="greet" once="true">Hello %{who}!</el:tag>
<el:ref name="greet"><el:param name="who" value="World"/></el:ref>
