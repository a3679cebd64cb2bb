<%@ taglib prefix="el" uri="http://elrolix.COM/tags" %>
schema ${el:hasUserPropSchema(service)} ${el:hasUserPropSchema(other)}
<el:currentUser name="user">user ${user.username} job ${el:wasJobSuccessful(result)} ${el:wasJobSuccessful(failed)} sorted ${el:sortMap(param)[0].key}${el:sortMap(param)[1].key}
<el:serviceGUI service="${service}" workspace="${workspace}" prefix="p_" requiredClass="req" input-width="20"/></el:currentUser>
<el:currentUser name="who" skip="false"/>${who.username}
