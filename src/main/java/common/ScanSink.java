package common;

/**
 * What a directory scan reports into: the context object the native walk hands back with each
 * callback (DirScanner.scanDir). No member of it is called here.
 */
public interface ScanSink {
}
