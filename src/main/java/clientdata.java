/*
 * Handles a form POST by copying request parameters into one new row of the MySQL table
 * clientlist, stamped with the server's current time. Control runs once through doPost: it loads
 * the JDBC driver, opens a connection using the servlet's init parameters, binds thirteen values
 * to a prepared insert, executes it, and then closes. A connection failure answers 503 and stops
 * there. An insert failure answers 500, while driver-loading and close failures are only logged.
 */
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class clientdata extends HttpServlet
{
    protected void doPost(HttpServletRequest request,
                         HttpServletResponse response)throws ServletException,IOException
    {
    
         request.getSession();

           response.setContentType("text/html");
           response.getWriter();
         
         // Parameter names are case-sensitive, and the state value comes from "StateName".
         String accessCode=request.getParameter("accessCode");
         String typeOfSite=request.getParameter("typeOfSite");
         String ownerName=request.getParameter("ownerName");
         String masonName=request.getParameter("masonName");
         String address=request.getParameter("address");
         String cityName=request.getParameter("cityName");
         String stateName=request.getParameter("StateName");
         String contractorName=request.getParameter("contractorName");
         String engineerName=request.getParameter("engineerName");
         String testType=request.getParameter("testType");
         String emailId=request.getParameter("emailId");
         String mobileNumber=request.getParameter("mobileNumber");
         String employeeCode=request.getParameter("employeeCode");
                 
        try{
  
            // If loading the driver fails, the error is only logged, and the request is rejected
            // later when getConnection fails.
            Class.forName("com.mysql.jdbc.Driver");
              
        }
         catch(Exception e)
         {
             System.out.println("Exception during making Connection" +e);
         }
          Connection conn=null;
          System.out.println("i am here");
          String url="jdbc:mysql://localhost/betaar3";
          PreparedStatement st=null;
          
//The following makes the connection.
          try{
              conn=DriverManager.getConnection(url,getInitParameter("dbUser"),getInitParameter("dbPassword"));
              
          }
          catch(SQLException se)
          { System.out.println("Exception during making Connection" +se);
            // Without a connection nothing can be inserted, so the request ends with 503 and skips
            // the close block below.
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
         }
       try
        { 
           // testDate is server-local time stored as text in yyyy-MM-dd HH:mm:ss form, with the
           // hour in 24-hour HH form.
           SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
           String test_date=simpleDateFormat.format(new Date());
           // Each setString index below must match this column order, so index 8 binds email and
           // index 10 binds the contractor column.
           String QueryString="insert into clientlist set iAccessCode=?,typeOfSite=?,ownerName=?,masonName =?,address=?,city=?,state=?, email=?,phoneNumber=?,contractorNmae=?,engineerName=?,testType=?,testDate=? ";
           
           System.out.println(QueryString);

           
           st=conn.prepareStatement(QueryString);
           st.setString(1, accessCode);
           st.setString(2, typeOfSite);
           st.setString(3, ownerName);
           st.setString(4, masonName);
           st.setString(5, address);
           st.setString(6, cityName);
           st.setString(7, stateName);
           st.setString(8, emailId);
           st.setString(9, mobileNumber);
           st.setString(10, contractorName);
           st.setString(11, engineerName);
           st.setString(12, testType);
           st.setString(13, test_date);
           st.executeUpdate();
           System.out.println("psmnt::  "+st);
        } 
        catch (SQLException se)
        { 
        
           System.out.println("SQL Exception::" +se);
           // After sending the 500, the method still falls through to the close block, so the
           // connection is closed.
           response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        
        try
        { conn.close();
          st.close();
        }
        catch (Exception e)
        { 
           System.out.println("Error in clientList " +e); 
        }
 
    }

}
