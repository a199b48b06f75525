package com.dalratec.overmobile.release.house

/**
 * The stored session could not be written or removed.
 */
internal class HouseSessionStorageException : Exception("로그인 정보를 저장하지 못했습니다.")
