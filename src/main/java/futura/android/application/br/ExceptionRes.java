package futura.android.application.br;

/**
 * An exception whose message is a string resource.
 */
public class ExceptionRes extends Exception {

	public ExceptionRes(int resId) {
		super(ApplicationContext.get().getString(resId));
	}
}
