/**
 * Holds int constants whose values come from ResourceLoader calls run once, in declaration order,
 * when the interface is first initialized; the first seven pass a count to allocate, the rest call
 * allocateOne.
 */
public interface StatusCodes {

    /**
     * These fields are implicitly public static final, but since a method call sets them they are
     * not compile-time constants, so they cannot serve as switch case labels.
     */
    int exceptionCodeOne = ResourceLoader.allocate(7);
    int exceptionCodeTwo = ResourceLoader.allocate(6);
    int exceptionCodeThree = ResourceLoader.allocate(6);
    int exceptionCodeFour = ResourceLoader.allocate(3);
    int exceptionCodeFive = ResourceLoader.allocate(7);
    int exceptionCodeSix = ResourceLoader.allocate(3);
    int exceptionCodeSeven = ResourceLoader.allocate(4);

    int codeOne = ResourceLoader.allocateOne();
    int codeTwo = ResourceLoader.allocateOne();
    int codeThree = ResourceLoader.allocateOne();
    int codeFour = ResourceLoader.allocateOne();
    int codeFive = ResourceLoader.allocateOne();
    int SCALED_FRAMES = ResourceLoader.allocateOne();
    int SCALED_FACES = ResourceLoader.allocateOne();
    int codeEight = ResourceLoader.allocateOne();
    int codeNine = ResourceLoader.allocateOne();
    int codeTen = ResourceLoader.allocateOne();
    // Self-reference: reads the field before it is initialized, so it holds 0.
    int codeEleven = StatusCodes.codeEleven;
}
