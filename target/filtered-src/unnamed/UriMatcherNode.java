package unnamed;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 ! Internal class
 **/
public final class UriMatcherNode implements Serializable, RestLibrary.UriResult {
	public int code = -1;
	public Object value;

	@NonNull private final static String[] EMPTY_SEGMENTS = new String[0];

	/** Segment hash code */
	private int segmentHash;
	/** defines pattern logic */
	private int matchType = -1;

	/** Segment this node matches; "#" and "*" are patterns */
	private String segment = null;
	private ArrayList children;

	public UriMatcherNode(){}

	// Constructor for child nodes
	private UriMatcherNode(final byte marker){}

	@Override
	public final int getType(){
		return code;
	}

	@Override
	public final Object getValue(){
		return value;
	}
	
	public final void addPath(String auth, final String path, final int code, final Object object){
		// Zero is accepted; only negatives are rejected, since -1 marks a node with no registered
		// path.
		if(code < 0) throw new IllegalArgumentException("code "+code+" is invalid: it must be positive");
		String[] segments = null;
		if(path != null){
			// One leading slash is dropped, so "/a/b" gives ["a","b"]; split also drops trailing
			// empties, but an empty path still gives one empty segment.
			final String part = path.length() > 0 && path.charAt(0) == '/'?
					path.substring(1): path;
			segments = part.split("/");
		}
		if(segments == null) segments = EMPTY_SEGMENTS;
		final int numSegments = segments.length;
		String segment;

		UriMatcherNode node = this;
		// Index -1 stands for the authority, so the tree is keyed authority first, then each path
		// segment. auth must be non-null, as its hashCode is taken.
		for(int i = -1; i < numSegments; ++i){
			if(i < 0) segment = auth; // matching by authority is the same as by segments but is done first
			else segment = segments[i];
			int secondHash = segment.hashCode();

			boolean found = false;
			final ArrayList list = node.children;
			UriMatcherNode child;
			if(list != null){
				final int sz = list.size();
				for(int j = 0; j < sz; j++){
					child = (UriMatcherNode)list.get(j);
					// Registration compares literally, so "#" or "*" added twice reuses the same
					// node.
					if(secondHash == child.segmentHash && segment.equals(child.segment)){
						node = child;
						found = true;
						break;
					}
				}
			}
			if(!found){
				child = new UriMatcherNode((byte)0);
				// In findNode, "#" matches a numeric segment, "*" matches any segment and
				// everything else must match exactly.
				if(segment.equals("#")){ //TODO move to types
					child.matchType = 1;
				}else if(segment.equals("*")){
					child.matchType = 2;
				}else{
					child.matchType = 0;
				}
	
				child.segment = segment;
				child.segmentHash = segment.hashCode();
				if(list == null) node.children = new ArrayList(1);
				node.children.add(child);
				node = child;
			}
		}
		// Registering the same path again overwrites the earlier code and value.
		node.code = code;
		node.value = object;
	}
	
	@Nullable
	public final Object match(final Uri uri){
		final UriMatcherNode found = findNode(uri);
		return found != null? found.value: null;
	}

	@Nullable
	public final UriMatcherNode findNode(final Uri uri){
		UriMatcherNode node = this;
		final List<String> segments = uri.getPathSegments();
		final int numSegments = segments.size();
		String segment;
		boolean found;
		ArrayList list;
		UriMatcherNode child, tmpNode;
		// with no segments and no authority the root node matches
		if(numSegments == 0 && uri.getAuthority() == null) return node;

		for(int i = -1; i < numSegments; ++i){
			if(i < 0){
				segment = uri.getAuthority(); // matching by authority is the same as by segments but is done first
			}else{
				segment = segments.get(i);
			}
			int secondHash = segment.hashCode();

			found = false;
			tmpNode = null;
			list = node.children;
			if(list != null){
				final int sz = list.size();
				for(int j = 0; j < sz; j++){
					child = (UriMatcherNode)list.get(j);
					// Children are tried in insertion order and the first match wins, so a "*"
					// added before a literal sibling shadows it.
					switch(child.matchType){
						case 0:
						if(child.segmentHash == secondHash && child.segment.equals(segment)){
							found = true;
						}
						break;

						case 1:
							boolean allNums = true;
							for(int u = 0, l = segment.length(); u < l; u++){
								char ch = segment.charAt(u);
								// Only digits are allowed, plus a minus in first place: "-12"
								// matches, "1-2" does not; "" and "-" also match.
								if((ch < '0' ||	ch > '9') && (u != 0 || ch != '-')){
									allNums = false;
									break;
								}
							}
							if(allNums){
								found = true;
							}
						break;

						case 2:
							found = true;
						break;

						default:
						break;
					}
					if(found){
						tmpNode = child;
						break;
					}
				}
			}
			// There is no backtracking: a miss below a chosen child ends the search even if a
			// later sibling would have matched.
			if(tmpNode == null){
				return null;
			}
			node = tmpNode;
		}

		return node;
	}
}
