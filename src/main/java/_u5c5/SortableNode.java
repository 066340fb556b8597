package _u5c5;

/** A node whose rows carry a sort value */
public interface SortableNode {
	String getSortColumn();
}
