package com.dalratec.overmobile.release.house

/** Raised when the previous product runtime could not be cleaned up safely. */
class HouseRuntimeRecoveryException : Exception("이전 제품 실행 정보를 안전하게 정리하지 못했습니다.")
