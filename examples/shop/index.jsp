<%@page import="org.seltarel.snap.*, java.io.*, java.net.*" %>
<%
// Create and register the application, once
Application app = (Application) application.getAttribute ("snap_webapp");
if (app == null) {
    app = new Application (InetAddress.getLocalHost().getHostName(), request.getServerPort(), Application.getSnapAppConfig (application.getRealPath (File.separator)));
    application.setAttribute ("snap_webapp", app);
}
%>
<html><body>Example shop on node <%= app.getAppLocalNodeHandle() %>: <a href="db.jsp">visits</a>.</body></html>
