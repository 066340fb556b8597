package unnamed;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A shared provider with no items; attach and release have nothing to hold or free.
 */
public final class EmptyScene extends ItemProvider
{
	@NonNull
	public static final EmptyScene INSTANCE = new EmptyScene();

	@Override
	public final int getCount()
	{
		return 0;
	}

	@Override
	public final ListItem getView(int position, ListItem reuseItem)
	{
		return null;
	}

	@Override
	public final void attach(ItemProvider.AttachOwner owner)
	{}

	@Override
	public final void release()
	{}
}
