package app.compass.widget2;

/**
 * Has no state. It only serves as a parameter type that gives WidgetSizes a second
 * constructor signature.
 */
public class ConstructorMarker {
}
