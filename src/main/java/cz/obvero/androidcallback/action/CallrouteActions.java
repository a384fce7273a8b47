package cz.obvero.androidcallback.action;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Manages the routes of an Obvero public number through the API. A route sends the calls that
 * come to the public number from its source number on to its destination number. Every number is
 * sent in the 00 form ("+" becomes "00").
 */
public class CallrouteActions {

	private final ObveroApi api;
	private final String routings;

	public CallrouteActions(String user, String password, String publicNumber) {
		api = new ObveroApi(user, password);
		routings = "public_numbers/" + toApiForm(publicNumber) + "/routings";
	}

	private static String toApiForm(String number) {
		return number == null ? "" : number.replace("+", "00");
	}

	/**
	 * Returns the routings XML, an "error ..." answer, or "local_exception".
	 */
	public String execGetRoutes() {
		return api.request("GET", routings + ".xml");
	}

	/**
	 * Adds the route and returns its XML, an "error ..." answer, or "local_exception". With
	 * onlyRoute the source number's other routes are deleted first.
	 */
	public String execSetRoute(String sourceNumber, String destinationNumber, boolean onlyRoute) {
		if (onlyRoute)
			execDelAllConditionedRoutes(sourceNumber);
		return api.request("POST", routings + ".xml", "source_number", toApiForm(sourceNumber),
				"destination_number", toApiForm(destinationNumber));
	}

	/**
	 * Deletes every route of the source number. True only when the routes were read and each
	 * delete succeeded.
	 */
	public boolean execDelAllConditionedRoutes(String sourceNumber) {
		List<String[]> routes;
		try {
			routes = parseRoutings(execGetRoutes());
		} catch (Exception e) {
			return false;
		}
		String source = toApiForm(sourceNumber);
		boolean success = true;
		for (String[] route : routes) {
			if (route[1].equals(source)) {
				String answer = api.request("DELETE", routings + "/" + route[0] + ".xml");
				success &= !answer.equals(ObveroApi.LOCAL_EXCEPTION) && !answer.startsWith("error");
			}
		}
		return success;
	}

	/**
	 * Reads routings XML into id, source number and destination number of each route. Throws
	 * when the text is no such XML, as an error answer is not.
	 */
	public static List<String[]> parseRoutings(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		if (!root.getTagName().equals("routings"))
			throw new IllegalArgumentException("no routings: " + xml);
		List<String[]> routes = new ArrayList<String[]>();
		NodeList nodes = root.getElementsByTagName("routing");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element routing = (Element) nodes.item(i);
			routes.add(new String[] { childText(routing, "id"), childText(routing, "source_number"),
					childText(routing, "destination_number") });
		}
		return routes;
	}

	private static String childText(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}
