package com.nhncorp.nelo2.android;

/**
 * 비정상종료 처리 방법 Setting enumerator
 * <br>SLIENT - 사용자에게 묻지 않고 비정상종료데이터를 전송한 후 기본 핸들러로 넘긴다.
 * <br>DIALOG - 비동기로 동작하고 사용자가 "확인"버튼을 선택하였을때 비정상종료데이터를 전송한다.
 * <br>NONE - 비정상종료데이터를 전송하지 않고 기본 핸들러로 넘긴다.
 */
public enum CrashReportMode {
    /**
     * A null mode reaches CrashHandler's unknown branch, which acts like NONE.
     */
    SLIENT, DIALOG, NONE;
}
