/*
 * Thrown for any contract violation, always with the same fixed message and no cause.
 */
package com.dalratec.overmobile.release.house

class HouseContractException :
    Exception("House 응답 계약이 올바르지 않습니다.")
