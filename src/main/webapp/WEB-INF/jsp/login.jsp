<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Garrovik chat - log in</title></head>
<body>
<h1>Garrovik chat</h1>
<p style="color: red">${error}</p>
<form action="login.htm" method="post">
  <p>User name: <input type="text" name="userName"></p>
  <p>Password: <input type="password" name="password"></p>
  <p>E-mail: <input type="text" name="emailId"></p>
  <p><input type="submit" name="login" value="Log in"></p>
</form>
</body>
</html>
