/*
 * Runs the clientdata servlet against a local MySQL database named betaar3, reading the clientlist
 * table back with plain JDBC. One test posts a full form and checks that exactly one row holds
 * each value and a testDate taken during the post. The other test expects 503 for a wrong database
 * password and 500 for an over-long address, with no row stored either way. Every post builds and
 * initializes a fresh servlet through post().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/** Posts a site's record to the clientdata servlet and reads it back from the database. */
public class ClientdataTest {

	@Test
	public void postStoresOneRow() throws Exception {
		// The nanoTime suffix keeps rows from earlier runs out of this run's query.
		String accessCode = "test-" + System.nanoTime();
		// request parameter, column, value
		String[][] fields = { { "accessCode", "iAccessCode", accessCode }, { "typeOfSite", "typeOfSite", "bridge" },
				{ "ownerName", "ownerName", "Owner" }, { "masonName", "masonName", "Mason" },
				{ "address", "address", "1 Road" }, { "cityName", "city", "Pune" },
				{ "StateName", "state", "Maharashtra" }, { "emailId", "email", "owner@example.com" },
				{ "mobileNumber", "phoneNumber", "9876543210" }, { "contractorName", "contractorNmae", "Contractor" },
				{ "engineerName", "engineerName", "Engineer" }, { "testType", "testType", "cube" } };
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/clientdata");
		for (String[] field : fields) {
			request.addParameter(field[0], field[2]);
		}
		request.addParameter("employeeCode", "E1");
		// The time is cut to whole seconds in case the stored timestamp drops milliseconds, e.g.
		// 12345678 ms becomes 12345000.
		long before = System.currentTimeMillis() / 1000 * 1000;
		assertEquals(200, post(request, "").getStatus());

		try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost/betaar3", "root", "");
				ResultSet row = conn.createStatement().executeQuery(
						"select * from clientlist where iAccessCode = '" + accessCode + "'")) {
			assertTrue(row.next());
			for (String[] field : fields) {
				// The column name is the assertion message, so a failure names the column.
				assertEquals(field[1], field[2], row.getString(field[1]));
			}
			long stored = row.getTimestamp("testDate").getTime();
			assertTrue(stored >= before && stored <= System.currentTimeMillis());
			// A second row would mean the post stored the record twice.
			assertFalse(row.next());
		}
	}

	@Test
	public void failuresAnsweredAsErrors() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/clientdata");
		String accessCode = "test-" + System.nanoTime();
		request.addParameter("accessCode", accessCode);
		assertEquals(503, post(request, "wrong").getStatus());
		// A 300-character run of 'a', built by replacing the NULs of a new char array.
		request.addParameter("address", new String(new char[300]).replace('\0', 'a'));
		assertEquals(500, post(request, "").getStatus());
		try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost/betaar3", "root", "");
				ResultSet row = conn.createStatement().executeQuery(
						"select * from clientlist where iAccessCode = '" + accessCode + "'")) {
			// Neither failed post may leave a row behind.
			assertFalse(row.next());
		}
	}

	/** Posts as the servlet set up with web.xml's database user and the given password. */
	private MockHttpServletResponse post(MockHttpServletRequest request, String dbPassword) throws Exception {
		// A new config per call carries this call's password into init.
		MockServletConfig config = new MockServletConfig("clientdata");
		config.addInitParameter("dbUser", "root");
		config.addInitParameter("dbPassword", dbPassword);
		clientdata servlet = new clientdata();
		servlet.init(config);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}
}
