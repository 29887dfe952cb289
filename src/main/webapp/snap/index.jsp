<%@ include file="/WEB-INF/application.jspf" %>
<html><body><%= app.getName() %> (<%= app.getP2PUrl() %>) runs on node <%= app.getAppLocalNodeHandle() %>.</body></html>
