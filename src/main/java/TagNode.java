/**
 * Tree node of string fields and child nodes; style defaults to "normal".
 */
public final class TagNode
{
	public String name;
	public String label;
	public String value;
	public String style;
	public TagNode[] children;
	public TagNode()
	{
		this.style = "normal";
	}
}
