package _u5c5;

/** A node of one file; the library posts none as a browse node, so its changes refresh the root */
public interface FileNode {
}
