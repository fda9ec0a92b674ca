/**
 * One search choice: the label shown, the value sent (a URL prefix) and its type.
 */
public final class SearchOption {
	private final String label;
	private final String value;
	private final String type;

	public SearchOption(String label, String value, String type) {
		this.label = label;
		this.value = value;
		this.type = type;
	}

	public final String getLabel() {
		return this.label;
	}

	public final String getValue() {
		return this.value;
	}

	public final String getType() {
		return this.type;
	}
}
