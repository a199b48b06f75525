/*
 * Thrown when installation identity cannot be determined, with a fixed Korean message.
 */
package com.dalratec.overmobile.release.house

class HouseInstallationException : Exception("앱 설치 정보를 확인하지 못했습니다.")
