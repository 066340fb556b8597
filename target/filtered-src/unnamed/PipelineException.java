package unnamed;

/**
 * Unchecked, so callers need no throws clause.
 */
public final class PipelineException extends RuntimeException{

	private static final long serialVersionUID = -7731407628077554668L;

	public PipelineException(){
		
	}
	
	public PipelineException(String message){
		super(message);
	}
	
}
