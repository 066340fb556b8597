package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;

/**
 * Helper for accessing features in {@link Drawable}
 */
public final class DrawableTintHelper {

	/**
	 * One implementation per API level; each level extends the one below, so any method it does
	 * not override keeps the older behavior.
	 */
	interface DrawableImpl {
		public void jumpToCurrentState(Drawable drawable);

		public void setAutoMirrored(Drawable drawable, boolean mirrored);

		public boolean isAutoMirrored(Drawable drawable);

		public void setHotspot(Drawable drawable, float x, float y);

		public void setHotspotBounds(Drawable drawable, int left, int top,
				int right, int bottom) ;

		public void setTint(Drawable drawable, int tintColor) ;

		public void setTintList(Drawable drawable, ColorStateList tint);

		public void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) ;

		public Drawable wrap(Drawable drawable) ;
		public void setLayoutDirection3(Drawable drawable, int layoutDirection) ;
		public int getLayoutDirection(Drawable drawable) ;
	}

	// 空实现
	static class BaseImpl implements DrawableImpl{

		@Override
		public void jumpToCurrentState(Drawable drawable) {
			//空实现
		}

		@Override
		public void setAutoMirrored(Drawable drawable, boolean mirrored) {
			//空实现
		}

		@Override
		public boolean isAutoMirrored(Drawable drawable) {
			return false;
		}

		@Override
		public void setHotspot(Drawable drawable, float x, float y) {
			//空实现
			
		}

		@Override
		public void setHotspotBounds(Drawable drawable, int left, int top,
				int right, int bottom) {
			//空实现
			
		}

		@Override
		public void setTint(Drawable drawable, int tintColor) {
			TintUtils.setTint2(drawable, tintColor);
			
		}

		@Override
		public void setTintList(Drawable drawable, ColorStateList tint) {
			TintUtils.setTintList2(drawable, tint);
		}

		@Override
		public void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
			TintUtils.setTintMode2(drawable, tintMode);
		}

		@Override
		public Drawable wrap(Drawable drawable) {
			// Already-wrapped drawables are returned as is, so repeated calls never nest wrappers.
			if(!(drawable instanceof TintedDrawable)){
				drawable = new TintedDrawable(drawable);
			}
			return drawable;
		}

		@Override
		public void setLayoutDirection3(Drawable drawable, int layoutDirection) {
			//空实现
			
		}

		@Override
		public int getLayoutDirection(Drawable drawable) {
			return 0;
		}
		
		
	}

	static class Api11Impl extends BaseImpl {

		@Override
		public void jumpToCurrentState(Drawable drawable) {
			 drawable.jumpToCurrentState();
		}

		@Override
		public Drawable wrap(Drawable drawable) {
			// From API 11 to 18, wrapping uses WrappedDrawable instead of TintedDrawable.
			if(!(drawable instanceof WrappedDrawable)){
				drawable = new WrappedDrawable(drawable);
			}
			return drawable;
		}
	}
	
	static class Api17Impl extends Api11Impl {

		@Override
		public void setLayoutDirection3(Drawable drawable, int layoutDirection) {
			 // The lookup runs once. checked is set even when the lookup fails, so a missing
			 // method is never searched for again.
			 if (!DrawableReflection.checked) {
			            try {
			            	DrawableReflection.setLayoutDirectionMethod = Drawable.class.getDeclaredMethod("setLayoutDirection", new Class[] { Integer.TYPE });
			            	DrawableReflection.setLayoutDirectionMethod.setAccessible(true);
			            } catch (NoSuchMethodException e) {
			                Log.i("DrawableCompatJellybeanMr1", "Failed to retrieve setLayoutDirection(int) method", e);
			            }
			            DrawableReflection.checked = true;
			        }
			        if (DrawableReflection.setLayoutDirectionMethod != null) {
			            try {
			            	DrawableReflection.setLayoutDirectionMethod.invoke(drawable, new Object[] { Integer.valueOf(layoutDirection) });
			            }catch (Exception e) {
			                Log.i("DrawableCompatJellybeanMr1", "Failed to invoke setLayoutDirection(int) via reflection", e);
			                // After one failed invoke the method is cleared, so later calls skip
			                // reflection and become no-ops.
			                DrawableReflection.setLayoutDirectionMethod = null;
			            }
			        }
		}

		@Override
		public int getLayoutDirection(Drawable drawable) {
			int result =DrawableReflection.getLayoutDirection(drawable);
            // A negative result is reported as 0.
            return (result >= 0) ? result : 0;
		}
		
	}
	
	static class Api19Impl extends Api17Impl{

		@Override
		public void setAutoMirrored(Drawable drawable, boolean mirrored) {
			drawable.setAutoMirrored(mirrored);
		}

		@Override
		public boolean isAutoMirrored(Drawable drawable) {
			return drawable.isAutoMirrored();
		}

		@Override
		public Drawable wrap(Drawable drawable) {
			// From API 19 to 20, wrapping uses DrawableWrapper.
			if(!(drawable instanceof DrawableWrapper)){
				drawable = new DrawableWrapper(drawable);
			}
			return drawable;
		}
	}
	
	static class Api21Impl extends Api19Impl{

		@Override
		 public void setHotspot(Drawable drawable, float x, float y) {
             drawable.setHotspot(x, y);
         }

         @Override
         public void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
             drawable.setHotspotBounds(left, top, right, bottom);
         }
         
         @Override
 		public void setTint(Drawable drawable, int tintColor) {
        	  // Wrappers made by wrap() on this level take tint through TintUtils; any other
        	  // drawable uses the platform tint directly.
        	  if (drawable instanceof TintAwareWrapper) {
                  TintUtils.setTint2(drawable, tintColor);
              } else {
            	  drawable.setTint(tintColor);
              }
         }
         
         @Override
 		 public void setTintList(Drawable drawable, ColorStateList tint) {
		  if (drawable instanceof TintAwareWrapper) {
                 TintUtils.setTintList2(drawable, tint);
             } else {
            	 drawable.setTintList(tint);
             }
		 }

		@Override
		public void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
			  if (drawable instanceof TintAwareWrapper) {
	                 TintUtils.setTintMode2(drawable, tintMode);
	             } else {
	            	 drawable.setTintMode(tintMode);
	             }
		}

		@Override
		 public Drawable wrap(Drawable drawable) {
             // On API 21 only GradientDrawable and DrawableContainer are wrapped; every other
             // drawable comes back unchanged.
             return (!(drawable instanceof GradientDrawable) && !(drawable instanceof DrawableContainer)) ? drawable : new TintAwareWrapper(drawable);
         }
	}
	
	static class Api22Impl extends Api21Impl{
		@Override
        public Drawable wrap(Drawable drawable) {
            // On API 22 and up, wrap always returns the drawable it was given.
            return drawable;
        }
	}
	static class Api23Impl extends Api22Impl {
		@Override
		public void setLayoutDirection3(Drawable drawable, int layoutDirection) {
			drawable.setLayoutDirection(layoutDirection);
		}

		@Override
		public int getLayoutDirection(Drawable drawable) {
			return drawable.getLayoutDirection();
		}
	}
	/**
	 * Chosen once, when the class loads, from the running SDK level.
	 */
	static final DrawableImpl IMPL;

	static{
		final int version = Build.VERSION.SDK_INT;
		 // Checked from highest to lowest, so each device gets the newest implementation it
		 // supports. A new level must go above the one it extends.
		 if (version >= 23) {
			 IMPL = new Api23Impl();
         } else if (version >= 22) {
        	 IMPL = new Api22Impl();
         } else if (version >= 21) {
        	 IMPL= new Api21Impl();
         } else if (version >= 19) {
         	IMPL = new Api19Impl();
         } else if (version >= 17) {
         	IMPL = new Api17Impl();
         } else if (version >= 11) {
         	IMPL = new Api11Impl();
         } else {
         	IMPL = new BaseImpl();
         }
	}
	
	/**
     * Jump the current drawable state to the initial state if it's stateful. See {@link Drawable#jumpToCurrentState()}.
     *
     * @param drawable The drawable to work with. No-op on devices running below API 11.
     */
	public static void jumpToCurrentState(Drawable drawable) {
		IMPL.jumpToCurrentState(drawable);
	}

	/**
     * Set whether this drawable should automatically mirror its content when appropriate when its layout direction is right-to-left. See {@link
     * Drawable#setAutoMirrored(boolean)}.
     *
     * @param drawable The  drawable to be modified.
     * @param mirrored Set to true if the drawable should be mirrored, false if not.
     */
	public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
		IMPL.setAutoMirrored(drawable, mirrored);
	}

	/**
     * Return whether the drawable should automatically mirror its contents when its layout direction is right-to-left. See {@link Drawable#isAutoMirrored()}.
     *
     * @param drawable The drawable to be queried.
     *
     * @return false always on devices with API version older than 19.
     */
	 public static boolean isAutoMirrored(Drawable drawable) {
	        return IMPL.isAutoMirrored(drawable);
	    }

	    /**
	     * Specifies the hotspot's location within the drawable. See {@link Drawable#setHotspot(float, float)}.
	     *
	     * @param drawable The drawable on which to set the hotspot location. No-op on devices with API version older than 21.
	     * @param x The new hotspot x location in pixels.
	     * @param y The new hotspot y location in pixels.
	     */
	    public static void setHotspot(Drawable drawable, float x, float y) {
	        IMPL.setHotspot(drawable, x, y);
	    }

	    /**
	     * Specifies the hotspot's bounds. See {@link Drawable#setHotspotBounds(int, int, int, int)}.
	     *
	     * @param drawable The drawable on which to set the hotspot bounds. No-op on devices with API version older than 21.
	     * @param left The new left-most boundary in pixels.
	     * @param top The new top-most boundary in pixels.
	     * @param right The new right-most boundary in pixels.
	     * @param bottom The new bottom-most boundary in pixels.
	     */
	    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
	        IMPL.setHotspotBounds(drawable, left, top, right, bottom);
	    }

	    /**
	     * Sets the color as tint of the given {@link Drawable}.
	     *
	     * @param drawable The drawable to set the tint color on.
	     * @param tintColor The color to use to tint the given drawable.
	     */
	    public static void setTint(Drawable drawable, int tintColor) {
	        IMPL.setTint(drawable, tintColor);
	    }

	    /**
	     * Specifies a tint for the drawable as a color state list. See {@link Drawable#setTintList(ColorStateList)}.
	     *
	     * @param drawable The drawable whose tint list is to be assigned.
	     * @param tint the {@link ColorStateList} to associate with the drawable
	     */
	    public static void setTintList(Drawable drawable, ColorStateList tint) {
	        IMPL.setTintList(drawable, tint);
	    }

	    /**
	     * Specifies a tint mode for a drawable's tint. See {@link Drawable#setTintMode(PorterDuff.Mode)}.
	     *
	     * @param drawable The drawable to which a tint mode is to be assigned.
	     * @param tintMode A {@link PorterDuff.Mode} value to set as the drawable's tint mode.
	     */
	    public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
	        IMPL.setTintMode(drawable, tintMode);
	    }

	    /**
	     * Returns a drawable to which tint-related calls will be additionally applied.
	     * <p>
	     * On API 22 or higher, the returned Drawable is the same object instance passed to
	     * this method.
	     * <p>
	     * On API 21 or lower, the returned Drawable may not be the same object instance
	     * passed to this method, and the returned Drawable must be used instead.
	     *
	     * @param drawable The drawable to wrap.
	     */
	    public static Drawable wrap(Drawable drawable) {
	        return IMPL.wrap(drawable);
	    }

	    /**
	     * Returns the drawable that the given "wrapped" drawable is wrapping, or the given
	     * drawable itself if it is not a wrapper.
	     *
	     * @param drawable The "wrapper" drawable to retrieve the "wrapped" drawable from
	     */
	    public static Drawable unwrap(Drawable drawable) {
	        // Only TintableDrawable is unwrapped; any other drawable, including wrappers of other
	        // types, is returned unchanged.
	        if (drawable instanceof TintableDrawable) {
	            return ((TintableDrawable) drawable).getDrawable();
	        }
	        return drawable;
	    }
	    /**
	     * No-op below API 17. From 17 to 22 it goes through reflection and silently does nothing
	     * if that fails.
	     */
	    public static void setLayoutDirection2(Drawable drawable, int layoutDirection) {
	        IMPL.setLayoutDirection3(drawable, layoutDirection);
	    }
	    /**
	     * Returns 0 below API 17.
	     */
	    public static int getLayoutDirection(Drawable drawable) {
	        return IMPL.getLayoutDirection(drawable);
	    }
	private DrawableTintHelper() {
	}
	
}
