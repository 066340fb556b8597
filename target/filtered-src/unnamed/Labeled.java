package unnamed;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Interface for listitems with title 
 */
public interface Labeled {
    /**
     * @return Non-null list item title
     */
    public @NonNull String getTitle();
}
