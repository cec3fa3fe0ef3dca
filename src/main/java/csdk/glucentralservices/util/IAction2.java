package csdk.glucentralservices.util;

/**
 * An action that takes two arguments.
 */
public interface IAction2<T1, T2> {
    void apply(T1 arg1, T2 arg2);
}
