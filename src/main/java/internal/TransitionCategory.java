package internal;

/**
 * The category of a list transition: the TransType markers extend it, and a list tells its transitions
 * apart by which of them a transition's class implements.
 */
public interface TransitionCategory {
}
