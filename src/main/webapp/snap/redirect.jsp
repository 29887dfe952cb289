<%@ include file="/WEB-INF/application.jspf" %>
<%
// Send the client to the application that ?url=p2p://snap.deim.urv.net/<name> names
String url = request.getParameter ("url");
try {
    Properties answer = app.redirectToSnapApp (url, "./webapps", (IApplication) Application.getApplication (url));
    if (answer.getProperty ("LOCAL").equals ("true")) {
        // A WAR that was only just written needs the container to deploy it first
        if (answer.getProperty ("TIMEOUT").equals ("true")) {
            Thread.sleep (5000);
        }
        response.sendRedirect ("/" + answer.getProperty ("URL") + "/");
    } else {
        response.sendRedirect (answer.getProperty ("URL"));
    }
} catch (Exception e) {
    out.println (e.getMessage());
}
%>
