<%@page import="org.seltarel.snap.*, java.sql.*" %>
<%
// Counts the visits to this page in the application's database
Application app = (Application) application.getAttribute ("snap_webapp");
try (Connection c = app.getConnection()) {
    try {
        c.createStatement().execute ("CREATE TABLE visit (at BIGINT)");
    } catch (SQLException exists) {
    }
    PreparedStatement insert = c.prepareStatement ("INSERT INTO visit VALUES (?)");
    insert.setLong (1, System.currentTimeMillis());
    insert.executeUpdate();
    ResultSet rs = c.createStatement().executeQuery ("SELECT COUNT(*) FROM visit");
    rs.next();
%>
<html><body>Visits: <%= rs.getInt (1) %>. Database nodes: <%= app.getDatabaseInstances() %></body></html>
<%
}
%>
