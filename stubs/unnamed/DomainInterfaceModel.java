// Stand-in for the service engine's interface model; the engine is not part of this project.
package unnamed;

public class DomainInterfaceModel {
	private String intfUrl;
	private String intfMethod;
	private String intfHeader;

	public String getIntfUrl() {
		return intfUrl;
	}

	public void setIntfUrl(String intfUrl) {
		this.intfUrl = intfUrl;
	}

	public String getIntfMethod() {
		return intfMethod;
	}

	public void setIntfMethod(String intfMethod) {
		this.intfMethod = intfMethod;
	}

	public String getIntfHeader() {
		return intfHeader;
	}

	public void setIntfHeader(String intfHeader) {
		this.intfHeader = intfHeader;
	}
}
