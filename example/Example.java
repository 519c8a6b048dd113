/*
 * Example host program: connects to a server (the stand-in server of stubs/ by the README's
 * command), prints the folders, data sources and advanced settings, reads a report's parameters,
 * runs it with a value and prints its data model, extracts rows from a package, and logs off.
 * Arguments: dispatch URL, namespace, user, password.
 */
import com.obvezo.cognos.common.CognosException;
import com.obvezo.cognos.helper.CognosConnection;
import com.obvezo.cognos.helper.PackageDataGenerator;
import com.obvezo.cognos.helper.ReportHelper;
import com.obvezo.cognos.servicewrapper.Logon;

public class Example {
	private static final String REPORT = "/Public Folders/Sales/Orders by year";
	private static final String PACKAGE = "/content/package[@name='Great Outdoors']";
	private static final String[] ITEMS = { "[Sales].[Orders].[Product line]",
			"[Sales].[Geography].[Geography].[Region]", "[Sales].[Measures].[Revenue]" };

	public static void main(String[] args) throws CognosException {
		CognosConnection connection = new CognosConnection(args[0], new Logon(false, args[1], args[2], args[3]));
		if (connection.connect() != 0) {
			fail(connection);
			return;
		}
		Logon logon = connection.getLogon();
		System.out.println("My Folders:        " + logon.getMyFolderSimplePath() + " = " + logon.getMyFolderSearchPath());
		System.out.println("Public Folders:    " + logon.getPublicFolderSimplePath() + " = "
				+ logon.getPublicFolderSearchPath());
		System.out.println("Data sources:      " + connection.getCMServiceWrapper().getDataSources());
		System.out.println("Advanced settings: " + connection.getCMServiceWrapper().getAdvancedSettings());

		ReportHelper helper = connection.getReportHelper();
		System.out.println("Parameters of " + REPORT + ": " + helper.getReportParameters(REPORT));
		String model = helper.getDataModel(REPORT, new String[] { "Year" }, new String[] { "2024" });
		if (connection.getErrorCode() != 0) {
			fail(connection);
			return;
		}
		System.out.println("Data model of " + REPORT + " for Year 2024: " + model);

		PackageDataGenerator generator = new PackageDataGenerator(connection);
		if (generator.generateData(PACKAGE, ITEMS, new String[0], new String[0], true) != 0) {
			fail(connection);
			return;
		}
		System.out.println("Revenue by product line and region, from " + PACKAGE + ":");
		for (String[] row = generator.readData(); row != null; row = generator.readData())
			System.out.println("  " + String.join(" | ", row));
		generator.release();
		connection.logoff();
	}

	private static void fail(CognosConnection connection) {
		System.out.println("Error " + connection.getErrorCode() + ": " + connection.getErrorMessage());
		System.exit(1);
	}
}
