package app.ui;

public class ComponentChecker {
}
