public interface StatusCodes {

    int exceptionCodeOne = ResourceLoader.codeFor(7);
    int exceptionCodeTwo = ResourceLoader.codeFor(6);
    int exceptionCodeThree = ResourceLoader.codeFor(6);
    int exceptionCodeFour = ResourceLoader.codeFor(3);
    int exceptionCodeFive = ResourceLoader.codeFor(7);
    int exceptionCodeSix = ResourceLoader.codeFor(3);
    int exceptionCodeSeven = ResourceLoader.codeFor(4);

    int codeOne = ResourceLoader.nextCode();
    int codeTwo = ResourceLoader.nextCode();
    int codeThree = ResourceLoader.nextCode();
    int codeFour = ResourceLoader.nextCode();
    int codeFive = ResourceLoader.nextCode();
    int codeSix = ResourceLoader.nextCode();
    int codeSeven = ResourceLoader.nextCode();
    int codeEight = ResourceLoader.nextCode();
    int codeNine = ResourceLoader.nextCode();
    int codeTen = ResourceLoader.nextCode();
    // Self-reference: reads the field before it is initialized, so it holds 0.
    int codeEleven = StatusCodes.codeEleven;
}
