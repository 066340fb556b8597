package unnamed;

/** What wraps a quick-menu list (QuickMenuWidget.setQuickWrapper). */
public interface QuickWrapper {
}
