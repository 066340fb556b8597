package _u5c5;

/** A database listing of a node: the node, its selection and arguments */
public final class QueryParams {
	public BrowseNode node;
	public String selection;
	public String[] selectionArgs;
}
