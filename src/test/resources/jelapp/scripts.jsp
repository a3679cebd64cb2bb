<%@ taglib prefix="el" uri="http://elrolix.COM/tags" %>
<el:tag name="clock"><Script type="text/javascript">tick();</SCRIPT></el:tag>
